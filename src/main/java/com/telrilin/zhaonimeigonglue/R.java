package com.telrilin.zhaonimeigonglue;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bg3=0x7f020001;
        public static final int bg_2=0x7f020002;
        public static final int button1=0x7f020003;
        public static final int button1_selected=0x7f020004;
        public static final int button1_unselected=0x7f020005;
        public static final int button2=0x7f020006;
        public static final int button2_selected=0x7f020007;
        public static final int button2_unselected=0x7f020008;
        public static final int button3=0x7f020009;
        public static final int button3_selected=0x7f02000a;
        public static final int button3_unselected=0x7f02000b;
        public static final int delete=0x7f02000c;
        public static final int delete_selected=0x7f02000d;
        public static final int delete_unselected=0x7f02000e;
        public static final int dialog=0x7f02000f;
        public static final int download=0x7f020010;
        public static final int download_selected=0x7f020011;
        public static final int download_unselected=0x7f020012;
        public static final int downloaded=0x7f020013;
        public static final int downloads_section=0x7f020014;
        public static final int edit_selected=0x7f020015;
        public static final int edit_unselected=0x7f020016;
        public static final int hot_icon=0x7f020017;
        public static final int ic_launcher=0x7f020018;
        public static final int list_bg=0x7f020019;
        public static final int list_bg_selected=0x7f02001a;
        public static final int list_bg_unselected=0x7f02001b;
        public static final int new_icon=0x7f02001c;
        public static final int sound=0x7f02001d;
        public static final int soundstop=0x7f02001e;
        public static final int star=0x7f02001f;
        public static final int star_gray=0x7f020020;
        public static final int titlegonglue=0x7f020021;
        public static final int topbarbg=0x7f020022;
    }
    public static final class id {
        public static final int app_recommend_close=0x7f07000e;
        public static final int app_recommend_layout=0x7f07000a;
        public static final int app_recommend_listview=0x7f070010;
        public static final int app_recommend_title=0x7f07000d;
        public static final int app_recommend_title_bar=0x7f07000c;
        public static final int bg_sound=0x7f070005;
        public static final int bottom_bar=0x7f07000b;
        public static final int bottom_layout=0x7f07001e;
        public static final int content=0x7f07001a;
        public static final int download_button=0x7f070020;
        public static final int edit_button=0x7f070002;
        public static final int telrilin_detail_button=0x7f070011;
        public static final int telrilin_detail_layout=0x7f070003;
        public static final int icon=0x7f070019;
        public static final int image=0x7f07001b;
        public static final int left_top_icon=0x7f070018;
        public static final int line=0x7f07000f;
        public static final int menu_exit=0x7f070022;
        public static final int menu_share=0x7f070021;
        public static final int my_gonelue_listview=0x7f070009;
        public static final int my_telrilin_button=0x7f070013;
        public static final int my_telrilin_layout=0x7f070008;
        public static final int progress_bar=0x7f070016;
        public static final int progress_text=0x7f070017;
        public static final int rating=0x7f07001d;
        public static final int right_icon=0x7f070015;
        public static final int server_gonelue_listview=0x7f070007;
        public static final int server_telrilin_button=0x7f070012;
        public static final int server_telrilin_layout=0x7f070006;
        public static final int summary=0x7f07001f;
        public static final int title=0x7f070014;
        public static final int top_bar=0x7f070000;
        public static final int top_bar_title=0x7f070001;
        public static final int top_layout=0x7f07001c;
        public static final int webview=0x7f070004;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int telrilin_list_item=0x7f030001;
        public static final int notification_for_recommend_app=0x7f030002;
        public static final int recommend_app_list_item=0x7f030003;
    }
    public static final class menu {
        public static final int activity_main=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int menu_exit=0x7f040003;
        public static final int menu_share=0x7f040002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
