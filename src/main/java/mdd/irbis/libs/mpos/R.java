package mdd.irbis.libs.mpos;

public final class R {
    public static final class drawable {
        public static final int ic_action_search = 0x7f020008;
        public static final int ic_launcher = 0x7f02000b;
        public static final int material_button = 0x7f020013;
    }
    public static final class id {
        /** main message dialog holder 	 */
        public static final int LayoutMessage = 0x7f0d0000;
        public static final int Layout_1button = 0x7f0d0004;
        public static final int Layout_2buttons = 0x7f0d0006;
        public static final int button_close = 0x7f0d0005;
        public static final int button_no = 0x7f0d0008;
        public static final int button_yes = 0x7f0d0007;
        public static final int imageview_logo = 0x7f0d0002;
        public static final int textview_text = 0x7f0d0003;
        public static final int textview_title = 0x7f0d0001;
    }
    public static final class layout {
        public static final int dialog_layout = 0x7f030000;
        public static final int dialog_material = 0x7f030001;

    }
    public static final class string {
        public static final int app_name = 0x7f070004;
        public static final int dialog_button_cancel = 0x7f070003;
        public static final int dialog_button_exit = 0x7f070002;
        public static final int dialog_button_next = 0x7f070001;
        public static final int dialog_label_empty = 0x7f070000;
    }

    public static final class style {
        /** 	Base application theme. */
        public static final int AppTheme = 0x7f080000;
    }
}
