package br.com.galvidor.commons;

public final class R {
    public static final class anim {
        public static final int down_from_bottom = 0x7f040000;
        public static final int grow_from_bottom = 0x7f040001;
        public static final int grow_from_bottomleft_to_topright = 0x7f040002;
        public static final int grow_from_bottomright_to_topleft = 0x7f040003;
        public static final int grow_from_top = 0x7f040004;
        public static final int grow_from_topleft_to_bottomright = 0x7f040005;
        public static final int grow_from_topright_to_bottomleft = 0x7f040006;
        public static final int hide_bottom = 0x7f040007;
        public static final int hide_from_bottom = 0x7f040008;
        public static final int hide_from_left = 0x7f040009;
        public static final int hide_from_top = 0x7f04000a;
        public static final int rail = 0x7f04000b;
        public static final int show_bottom = 0x7f04000c;
        public static final int show_from_bottom = 0x7f04000d;
        public static final int show_from_left = 0x7f04000e;
        public static final int show_from_top = 0x7f04000f;
        public static final int shrink_bottom = 0x7f040010;
        public static final int shrink_from_bottom = 0x7f040011;
        public static final int shrink_from_bottomleft_to_topright = 0x7f040012;
        public static final int shrink_from_bottomright_to_topleft = 0x7f040013;
        public static final int shrink_from_top = 0x7f040014;
        public static final int shrink_from_topleft_to_bottomright = 0x7f040015;
        public static final int shrink_from_topright_to_bottomleft = 0x7f040016;
        public static final int up_from_bottom = 0x7f040017;
    }
    public static final class attr {
        public static final int layout_x = 0x7f010000;
        public static final int layout_y = 0x7f010001;
    }
    public static final class drawable {
        public static final int background_translucent = 0x7f02000b;
        public static final int btn_black = 0x7f020033;
        public static final int custom_dialog_background = 0x7f020050;
        public static final int dark_translucent_rounded_background = 0x7f020055;
        public static final int popup_arrow_down = 0x7f0200c6;
        public static final int popup_arrow_up = 0x7f0200c7;
        public static final int popup_body_bg = 0x7f0200c8;
        public static final int popup_header_bg = 0x7f0200c9;
        public static final int splash_dp_landscape = 0x7f0200e9;
        public static final int splash_dp_portrait = 0x7f0200ea;
    }
    public static final class id {
        public static final int arrow_down = 0x7f0b00a1;
        public static final int arrow_up = 0x7f0b009e;
        public static final int cancel = 0x7f0b0003;
        public static final int confirm = 0x7f0b0004;
        public static final int content = 0x7f0b0002;
        public static final int date = 0x7f0b0001;
        public static final int header = 0x7f0b009f;
        public static final int prog_bar = 0x7f0b00db;
        public static final int title = 0x7f0b0000;
        public static final int tracks = 0x7f0b00a0;
        public static final int web_view = 0x7f0b00dc;
    }
    public static final class integer {
        public static final int reallyShortAnimTime = 0x7f070000;
    }
    public static final class layout {
        public static final int alert_dialog = 0x7f030000;
    	public static final int note_simple_popup = 0x7f030033;
        public static final int simple_popup = 0x7f030044;
        public static final int web_fragment = 0x7f03004e;
    }
    public static final class string {
        public static final int app_name = 0x7f060002;
        public static final int already_registered = 0x7f060004;
        public static final int error_config = 0x7f060003;
        public static final int gcm_deleted = 0x7f06000a;
        public static final int gcm_error = 0x7f060008;
        public static final int gcm_recoverable_error = 0x7f060009;
        public static final int gcm_registered = 0x7f060005;
        public static final int gcm_unregistered = 0x7f060006;
        public static final int gcm_message = 0x7f060007;
        public static final int hello = 0x7f060001;
        public static final int options_register = 0x7f060010;
        public static final int options_unregister = 0x7f060011;
        public static final int server_registered = 0x7f06000c;
        public static final int server_registering = 0x7f06000b;
        public static final int server_register_error = 0x7f06000e;
        public static final int server_unregistered = 0x7f06000d;
        public static final int server_unregister_error = 0x7f06000f;
        public static final int view_splash = 0x7f060012;
    }
    public static final class style {
        public static final int Animations = 0x7f080002;
        public static final int Animations_PopDownMenu = 0x7f080003;
        public static final int Animations_PopDownMenu_Center = 0x7f080006;
        public static final int Animations_PopDownMenu_Left = 0x7f080004;
        public static final int Animations_PopDownMenu_Right = 0x7f080005;
        public static final int Animations_PopUpMenu = 0x7f080007;
        public static final int Animations_PopUpMenu_Center = 0x7f08000a;
        public static final int Animations_PopUpMenu_Left = 0x7f080008;
        public static final int Animations_PopUpMenu_Right = 0x7f080009;
        public static final int Translucent = 0x7f080000;
        public static final int Transp = 0x7f080001;
    }
    public static final class styleable {
        public static final int[] AbsoluteLayout_Layout = { 0x7f010000, 0x7f010001 };
        public static final int AbsoluteLayout_Layout_layout_x = 0x00000000;
        public static final int AbsoluteLayout_Layout_layout_y = 0x00000001;
    }
}
