/*
 * Defines the contract each byte transport fulfils. Callers fill string settings with
 * setConfValue, start a session and connect. They then exchange data through writeToChannel and
 * readFromChannel, with readPrepare and readCompletion around reads, and finish with stopSession.
 */
package mdd.irbis.libs.mpos.transp;

import java.util.HashMap;

public abstract class TranspBasic {
  /**
   * Keys are the subclasses' CONFIG_ constants; a later value for the same key replaces the
   * earlier one.
   */
  protected HashMap<String, String> m_config = new HashMap<String, String>();
  
  public void setConfValue(final String confName, final String confValue)
  { m_config.put(confName, confValue); }
  
  public abstract void startSession() throws Exception;
  public abstract void stopSession();
  
  public abstract void connect() throws Exception;
  public abstract void writeToChannel(final short[] buf, int offset, int count) throws Exception;
  public abstract void writeToChannel(final byte[] buf, int offset, int count) throws Exception;

  public abstract void readPrepare() throws Exception;
  public abstract void readCompletion();
  
  public abstract int readFromChannel(final short[] buf, int offset, int count) throws Exception;
  public abstract int readFromChannel(final byte[] buf, int offset, int count) throws Exception;

  public abstract boolean isMuxing();

}
