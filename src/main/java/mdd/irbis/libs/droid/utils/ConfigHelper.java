/*
 * Keeps typed configuration values (string, int, long, boolean) in four in-memory maps backed by
 * SharedPreferences. A subclass implements initialize(), which the constructor calls. There it
 * declares which keys belong to which type, and which are mandatory, through the protected
 * setters. Only declared keys are read by load() and written by save() or the saveX methods.
 * Values come from preferences through load(), are read with the getters, changed with the putX
 * methods or the name-based putParam(), and written back with save(), while getIsLoaded() reports
 * whether the last load() found every mandatory key.
 */
package mdd.irbis.libs.droid.utils;

import android.content.SharedPreferences;

import java.util.HashMap;

public abstract class ConfigHelper {

    /**
     * Declared key lists per type, set by the subclass; null means no keys of that type, and
     * load() and save() then skip it.
     */
    private String[] m_strNames = null;
    private String[] m_intNames = null;
    private String[] m_longNames = null;
    private String[] m_boolNames = null;
    /**
     * Keys that must be present in at least one of the typed maps after load(), or load() reports
     * failure.
     */
    private String[] m_mandNames = null;

    protected HashMap<String, String> m_strConfigList = new HashMap<String, String>();
    protected HashMap<String, Integer> m_intConfigList = new HashMap<String, Integer>();
    protected HashMap<String, Long> m_longConfigList = new HashMap<String, Long>();
    protected HashMap<String, Boolean> m_boolConfigList = new HashMap<String, Boolean>();
    /**
     * Set only by load(), and true only when every mandatory key was found.
     */
    protected boolean m_isLoaded = false;
    protected SharedPreferences m_sharedSettings = null;

    public ConfigHelper(SharedPreferences sharedSettings) {
        m_sharedSettings = sharedSettings;
        // initialize() runs inside this constructor, so in a subclass it executes before that
        // subclass's own field initializers and constructor body.
        this.initialize();
        this.clear();
    }

    public void clear() {
        m_strConfigList.clear();
        m_intConfigList.clear();
        m_longConfigList.clear();
        m_boolConfigList.clear();
    }

    public boolean getBoolean(String name) {
        boolean result = false;
        // A missing key yields false here, as getInteger and getLong yield 0 and getString yields
        // an empty string, so a caller cannot tell absence from a stored default.
        if (!m_boolConfigList.containsKey(name)) return false;
        result = m_boolConfigList.get(name);
        return result;
    }

    public int getInteger(String name) {
        int result = 0;
        if (!m_intConfigList.containsKey(name)) return result;
        result = m_intConfigList.get(name);
        return result;
    }

    public boolean getIsLoaded() {
        return m_isLoaded;
    }

    public long getLong(String name) {
        long result = 0;
        if (!m_longConfigList.containsKey(name)) return result;
        result = m_longConfigList.get(name);
        return result;
    }

    public String getString(String name) {
        String result = "";
        if (!m_strConfigList.containsKey(name)) return result;
        result = m_strConfigList.get(name);
        return result;
    }

    protected abstract void initialize();

    public boolean load() {
        boolean result = false;
        // The maps are not cleared first, so values put before this call stay unless a stored
        // value overwrites them.
        m_isLoaded = false;

        if (m_strNames != null) {
            for (int i = 0; i < m_strNames.length; i++) {
                String strTmp = m_sharedSettings.getString(m_strNames[i], "");
                // An empty stored string counts as absent and is not put in the map.
                if (strTmp != null)
                    if (strTmp.length() > 0) m_strConfigList.put(m_strNames[i], strTmp);
            }
        }

        Integer intTmp = 0;
        if (m_intNames != null) {
            for (int i = 0; i < m_intNames.length; i++) {
                // -1 is the marker for a missing key, so a stored int of -1 is also left out of
                // the map; the long loop below works the same way.
                intTmp = m_sharedSettings.getInt(m_intNames[i], -1);
                if (intTmp != -1) m_intConfigList.put(m_intNames[i], intTmp);
            }
        }

        Long longTmp = 0L;
        if (m_longNames != null) {
            for (int i = 0; i < m_longNames.length; i++) {
                longTmp = m_sharedSettings.getLong(m_longNames[i], -1);
                if (longTmp != -1) m_longConfigList.put(m_longNames[i], longTmp);
            }
        }

        Boolean boolTmp = false;
        if (m_boolNames != null) {
            for (int i = 0; i < m_boolNames.length; i++) {
                // Booleans are always put, defaulting to false, so a declared boolean name always
                // satisfies the mandatory check.
                boolTmp = m_sharedSettings.getBoolean(m_boolNames[i], false);
                m_boolConfigList.put(m_boolNames[i], boolTmp);
            }
        }
        if (m_mandNames != null) {
            boolean mandFlag = true;
            for (int i = 0; i < m_mandNames.length; i++) {
                // A mandatory name passes if any of the four maps holds it; e.g. a mandatory
                // "port" declared as int but stored as -1 is in no map, so load() returns false
                // and m_isLoaded stays false.
                if (!m_strConfigList.containsKey(m_mandNames[i]))
                    if (!m_intConfigList.containsKey(m_mandNames[i]))
                        if (!m_longConfigList.containsKey(m_mandNames[i]))
                            if (!m_boolConfigList.containsKey(m_mandNames[i])) {
                                mandFlag = false;
                                break;
                            }
            }
            // Returning here keeps whatever was already put in the maps.
            if (!mandFlag) return result;
        }
        m_isLoaded = true;
        return true;
    }

    public void putBoolean(String name, boolean value) {
        m_boolConfigList.put(name, value);
    }

    public void putInteger(String name, int value) {
        m_intConfigList.put(name, value);
    }

    public void putLong(String name, long value) {
        m_longConfigList.put(name, value);
    }

    public void putParam(String name, String value) {
        try {
            // A type with no declared names is skipped. A parse failure or any other exception is
            // logged and the value is dropped.
            for (int i = 0; m_strNames != null && i < m_strNames.length; i++) {
                // Matching is case-insensitive, and the lists are searched string, int, long,
                // boolean in that order, so a name declared in more than one list lands in the
                // first; an undeclared name is ignored without any log.
                if (m_strNames[i].compareToIgnoreCase(name) == 0) {
                    // Stored under the declared spelling, so the getters and save() find it.
                    this.putString(m_strNames[i], value);
                    return;
                }
            }
            for (int i = 0; m_intNames != null && i < m_intNames.length; i++) {
                if (m_intNames[i].compareToIgnoreCase(name) == 0) {
                    this.putInteger(m_intNames[i], Integer.valueOf(value));
                    return;
                }
            }
            for (int i = 0; m_longNames != null && i < m_longNames.length; i++) {
                if (m_longNames[i].compareToIgnoreCase(name) == 0) {
                    this.putLong(m_longNames[i], Long.valueOf(value));
                    return;
                }
            }
            for (int i = 0; m_boolNames != null && i < m_boolNames.length; i++) {
                if (m_boolNames[i].compareToIgnoreCase(name) == 0) {
                    // Only "true" in any case or exactly "1" gives true; e.g. "TRUE" gives true,
                    // while "yes" or "01" gives false.
                    this.putBoolean(m_boolNames[i], (!((value.compareToIgnoreCase("true") == 0) || (value.compareTo("1") == 0))?false:true));
                    return;
                }
            }
        } catch (Exception e) {
            LogUtils.LogException(e);
        }
    }

    public void putString(String name, String str) {
        m_strConfigList.put(name, str);
    }

    public void save() {
        // Only declared names that currently have a value in their map are written, all through
        // one editor that is committed once.
        SharedPreferences.Editor editor = m_sharedSettings.edit();

        if (m_strNames != null) {
            for (int i = 0; i < m_strNames.length; i++) {
                if (m_strConfigList.containsKey(m_strNames[i]))
                    editor.putString(m_strNames[i], m_strConfigList.get(m_strNames[i]));
            }
        }
        if (m_intNames != null) {
            for (int i = 0; i < m_intNames.length; i++) {
                if (m_intConfigList.containsKey(m_intNames[i]))
                    editor.putInt(m_intNames[i], m_intConfigList.get(m_intNames[i]));
            }
        }
        if (m_longNames != null) {
            for (int i = 0; i < m_longNames.length; i++) {
                if (m_longConfigList.containsKey(m_longNames[i]))
                    editor.putLong(m_longNames[i], m_longConfigList.get(m_longNames[i]));
            }
        }
        if (m_boolNames != null) {
            for (int i = 0; i < m_boolNames.length; i++) {
                if (m_boolConfigList.containsKey(m_boolNames[i]))
                    editor.putBoolean(m_boolNames[i], m_boolConfigList.get(m_boolNames[i]));
            }
        }
        // commit() writes synchronously and returns a success flag that is not checked here.
        editor.commit();
    }

    /**
     * Writes one boolean only if the name is declared for booleans with exactly the same case and
     * has a value; unlike putParam this match is case-sensitive. saveInteger, saveLong and
     * saveString follow the same rules for their types, each committing on its own.
     */
    public void saveBoolean(String name) {
        if (m_boolNames == null) return;
        if (!m_boolConfigList.containsKey(name)) return;
        for (int i = 0; i < m_boolNames.length; i++) {
            if (name.compareTo(m_boolNames[i]) == 0) {
                SharedPreferences.Editor editor = m_sharedSettings.edit();
                editor.putBoolean(name, m_boolConfigList.get(name));
                editor.commit();
            }
        }
    }

    public void saveInteger(String name) {
        if (m_intNames == null) return;
        if (!m_intConfigList.containsKey(name)) return;
        for (int i = 0; i < m_intNames.length; i++) {
            if (name.compareTo(m_intNames[i]) == 0) {
                SharedPreferences.Editor editor = m_sharedSettings.edit();
                editor.putInt(name, m_intConfigList.get(name));
                editor.commit();
            }
        }
    }

    public void saveLong(String name) {
        if (m_longNames == null) return;
        if (!m_longConfigList.containsKey(name)) return;
        for (int i = 0; i < m_longNames.length; i++) {
            if (name.compareTo(m_longNames[i]) == 0) {
                SharedPreferences.Editor editor = m_sharedSettings.edit();
                editor.putLong(name, m_longConfigList.get(name));
                editor.commit();
            }
        }
    }

    public void saveString(String name) {
        if (m_strNames == null) return;
        if (!m_strConfigList.containsKey(name)) return;

        for (int i = 0; i < m_strNames.length; i++) {
            if (name.compareTo(m_strNames[i]) == 0) {
                SharedPreferences.Editor editor = m_sharedSettings.edit();
                editor.putString(name, m_strConfigList.get(name));
                editor.commit();
            }
        }
    }

    /**
     * Copies the given names; null or an empty list clears the declaration, so that type is
     * skipped. The other name setters behave the same way.
     */
    protected void setBoolNames(String... names) {
        if (names == null) {
            m_boolNames = null;
        } else if (names.length <= 0) {
            m_boolNames = null;
        } else {
            m_boolNames = new String[names.length];
            for (int i = 0; i < names.length; i++) m_boolNames[i] = names[i];
        }
    }

    protected void setIntNames(String... names) {
        if (names == null) {
            m_intNames = null;
        } else if (names.length <= 0) {
            m_intNames = null;
        } else {
            m_intNames = new String[names.length];
            for (int i = 0; i < names.length; i++) m_intNames[i] = names[i];
        }
    }

    protected void setLongNames(String... names) {
        if (names == null) {
            m_longNames = null;
        } else if (names.length <= 0) {
            m_longNames = null;
        } else {
            m_longNames = new String[names.length];
            for (int i = 0; i < names.length; i++) m_longNames[i] = names[i];
        }
    }

    protected void setMandatoryNames(String... names) {
        if (names == null) {
            m_mandNames = null;
        } else if (names.length <= 0) {
            m_mandNames = null;
        } else {
            m_mandNames = new String[names.length];
            for (int i = 0; i < names.length; i++) m_mandNames[i] = names[i];
        }
    }

    protected void setStringNames(String... names) {
        if (names == null) {
            m_strNames = null;
        } else if (names.length <= 0) {
            m_strNames = null;
        } else {
            m_strNames = new String[names.length];
            for (int i = 0; i < names.length; i++) m_strNames[i] = names[i];
        }
    }

}
