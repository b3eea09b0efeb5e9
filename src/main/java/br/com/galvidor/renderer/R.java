package br.com.galvidor.renderer;

/* aapt-generated */
public final class R {
	public static final class drawable {
		public static final int turn = 2130837756;
		public static final int editar_bt_out = 2130837620;
		public static final int salvar_bt_out = 2130837715;
		public static final int icon = 2130837645;
		public static final int background_translucent = 2130837515;
		public static final int confirm_bt_out = 2130837583;
		public static final int btn_black = 2130837555;
		public static final int reply_bt_out = 2130837709;
		public static final int splash_dp_portrait = 2130837738;
		public static final int ann_box = 2130837505;
		public static final int pin_red = 2130837698;
		public static final int mark_selection_down = 2130837678;
		public static final int popup_arrow_up = 2130837703;
		public static final int close_note = 2130837581;
		public static final int pin_green = 2130837696;
		public static final int editar_bt_over = 2130837621;
		public static final int popup_header_bg = 2130837705;
		public static final int splash_dp_landscape = 2130837737;
		public static final int custom_dialog_background = 2130837584;
		public static final int video_seek_bar = 2130837767;
		public static final int share_button_out = 2130837725;
		public static final int cancel_bt_out = 2130837578;
		public static final int note_background = 2130837690;
		public static final int excluir_bt_out = 2130837632;
		public static final int note_bg = 2130837691;
		public static final int dark_translucent_rounded_background = 2130837589;
		public static final int mark_c_up = 2130837677;
		public static final int note_bgd = 2130837692;
		public static final int anotacoes = 2130837506;
		public static final int bt_close_video_fullscreen = 2130837532;
		public static final int bt_close_webview_fullscreen = 2130837533;
		public static final int popup_arrow_down = 2130837702;
		public static final int mark_slide = 2130837680;
		public static final int popup_body_bg = 2130837704;
		public static final int pin_purple = 2130837697;
		public static final int mark_selection_up = 2130837679;
		public static final int pin_yellow = 2130837699;
		public static final int gray_base = 2130837635;
		public static final int pin_blue = 2130837695;
		public static final int video_collapse = 2130837763;
		public static final int video_expand = 2130837764;
		public static final int video_pause = 2130837765;
		public static final int video_play = 2130837766;
	}
	public static final class anim {
		public static final int hide_bottom = 2130968583;
		public static final int down_from_bottom = 2130968576;
		public static final int rail = 2130968587;
		public static final int grow_from_bottomright_to_topleft = 2130968579;
		public static final int grow_from_bottomleft_to_topright = 2130968578;
		public static final int grow_from_top = 2130968580;
		public static final int shrink_bottom = 2130968592;
		public static final int shrink_from_topright_to_bottomleft = 2130968598;
		public static final int hide_from_bottom = 2130968584;
		public static final int show_bottom = 2130968588;
		public static final int shrink_from_topleft_to_bottomright = 2130968597;
		public static final int shrink_from_bottomleft_to_topright = 2130968594;
		public static final int show_from_left = 2130968590;
		public static final int shrink_from_bottom = 2130968593;
		public static final int show_from_top = 2130968591;
		public static final int grow_from_bottom = 2130968577;
		public static final int shrink_from_bottomright_to_topleft = 2130968595;
		public static final int hide_from_top = 2130968586;
		public static final int hide_from_left = 2130968585;
		public static final int grow_from_topright_to_bottomleft = 2130968582;
		public static final int up_from_bottom = 2130968599;
		public static final int show_from_bottom = 2130968589;
		public static final int shrink_from_top = 2130968596;
		public static final int grow_from_topleft_to_bottomright = 2130968581;
	}
	public static final class string {
		public static final int hello = 2131099649;
		public static final int view_splash = 2131099666;
		public static final int sunflower_address = 2131099671;
		public static final int gcm_error = 2131099656;
		public static final int gcm_deleted = 2131099658;
		public static final int server_register_error = 2131099662;
		public static final int server_registered = 2131099660;
		public static final int error_conection = 2131099667;
		public static final int already_registered = 2131099652;
		public static final int options_register = 2131099664;
		public static final int gcm_unregistered = 2131099654;
		public static final int wait = 2131099669;
		public static final int retry = 2131099668;
		public static final int server_registering = 2131099659;
		public static final int error_config = 2131099651;
		public static final int server_unregister_error = 2131099663;
		public static final int gcm_message = 2131099655;
		public static final int app_name = 2131099650;
		public static final int rdpLibrary_address = 2131099670;
		public static final int options_unregister = 2131099665;
		public static final int gcm_recoverable_error = 2131099657;
		public static final int gcm_registered = 2131099653;
		public static final int server_unregistered = 2131099661;
	}
	public static final class layout {
		public static final int reply_note = 2130903099;
		public static final int reply_row = 2130903100;
		public static final int page_viewer = 2130903093;
		public static final int simple_popup = 2130903108;
		public static final int note_simple_popup = 2130903091;
		public static final int web_fragment = 2130903118;
		public static final int pin_row = 2130903094;
		public static final int layout_video_fullscreen = 2130903078;
		public static final int webview_full = 2130903119;
		public static final int video_controls = 2130903116;
		public static final int prompt_text = 2130903096;
		public static final int topbar_webview_fullscreen = 2130903115;
		public static final int note = 2130903090;
		public static final int container_webview_fullscreen = 2130903053;
		public static final int alert_dialog = 2130903040;
		public static final int video_full = 2130903117;
	}
	public static final class id {
		public static final int content = 2131427330;
		public static final int edit = 2131427485;
		public static final int publish_body = 2131427478;
		public static final int play = 2131427541;
		public static final int bt_close_webview = 2131427540;
		public static final int loadingPage = 2131427495;
		public static final int web_view = 2131427548;
		public static final int link_edition_list = 2131427513;
		public static final int cancel_reply = 2131427515;
		public static final int notemaster = 2131427472;
		public static final int retract = 2131427473;
		public static final int duration = 2131427544;
		public static final int cancel = 2131427331;
		public static final int delete = 2131427482;
		public static final int background = 2131427550;
		public static final int elapsed = 2131427542;
		public static final int info_tv = 2131427476;
		public static final int error_view = 2131427496;
		public static final int private_note = 2131427480;
		public static final int arrow_up = 2131427486;
		public static final int save_data = 2131427441;
		public static final int secondaryProgress = 2131427551;
		public static final int replicate = 2131427484;
		public static final int fullscreen = 2131427545;
		public static final int progress = 2131427368;
		public static final int retry = 2131427497;
		public static final int layout_top_webview_fullscreen = 2131427539;
		public static final int title = 2131427328;
		public static final int loadProgressBar = 2131427499;
		public static final int tracks = 2131427488;
		public static final int prog_bar = 2131427547;
		public static final int info_user = 2131427475;
		public static final int note_view = 2131427512;
		public static final int save_note = 2131427483;
		public static final int share_note = 2131427481;
		public static final int area = 2131427479;
		public static final int save = 2131427501;
		public static final int publish_user = 2131427477;
		public static final int loadProgressDescription = 2131427498;
		public static final int arrow_down = 2131427489;
		public static final int confirm = 2131427332;
		public static final int pin_type = 2131427500;
		public static final int videoprogress = 2131427543;
		public static final int row_text = 2131427345;
		public static final int webview_full = 2131427549;
		public static final int header = 2131427487;
		public static final int image_close_fullscreen = 2131427437;
		public static final int date = 2131427329;
		public static final int confirm_reply = 2131427514;
		public static final int video_view = 2131427546;
		public static final int check_reply = 2131427516;
		public static final int info = 2131427474;
		public static final int downloadProgressView = 2131427370;
		public static final int layout_close_fullscreen = 2131427436;
	}
	public static final class integer {
		public static final int reallyShortAnimTime = 2131165184;
	}
	public static final class styleable {
		public static final int[] AbsoluteLayout_Layout = {
			0x7f010000, 0x7f010001
		};
		public static final int AbsoluteLayout_Layout_layout_y = 1;
		public static final int AbsoluteLayout_Layout_layout_x = 0;
	};
	public static final class style {
		public static final int Animations_PopUpMenu_Right = 2131230729;
		public static final int Animations_PopUpMenu = 2131230727;
		public static final int Transp = 2131230721;
		public static final int Animations_PopUpMenu_Center = 2131230730;
		public static final int video_seek_bar = 2131230731;
		public static final int Animations_PopDownMenu_Right = 2131230725;
		public static final int Animations_PopDownMenu_Center = 2131230726;
		public static final int Animations = 2131230722;
		public static final int Translucent = 2131230720;
		public static final int Animations_PopDownMenu = 2131230723;
		public static final int Animations_PopUpMenu_Left = 2131230728;
		public static final int Animations_PopDownMenu_Left = 2131230724;
	}
	public static final class attr {
		public static final int layout_y = 2130771969;
		public static final int layout_x = 2130771968;
	}
}
