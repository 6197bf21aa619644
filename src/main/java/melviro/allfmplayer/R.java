package melviro.allfmplayer;

/**
 * Main class for accessing resources.
 */
public final class R {
	private R() {}

	public static final class color {
		private color() {}

		public static final int black = 0x7f050021;
		public static final int ic_launcher_background = 0x7f050036;
		public static final int white = 0x7f05005f;
	}

	public static final class drawable {
		private drawable() {}

		public static final int allfm_logo = 0x7f07004f;
		public static final int allfm_logo_dark = 0x7f070050;
		public static final int allfm_logo_image = 0x7f070051;
		public static final int ic_launcher_background = 0x7f070062;
		public static final int ic_launcher_foreground = 0x7f070063;
		public static final int player_next = 0x7f070071;
		public static final int player_pause = 0x7f070072;
		public static final int player_play = 0x7f070073;
		public static final int player_prev = 0x7f070074;
		public static final int tab_fav = 0x7f070076;
		public static final int tab_il = 0x7f070077;
		public static final int tab_local = 0x7f070078;
		public static final int tab_web = 0x7f070079;
	}

	public static final class mipmap {
		private mipmap() {}

		public static final int ic_launcher = 0x7f0c0000;
		public static final int ic_launcher_round = 0x7f0c0001;
	}

	public static final class string {
		private string() {}

		public static final int app_name = 0x7f0e001c;
		public static final int cant_load_playlist = 0x7f0e0024;
		public static final int car_mode_off = 0x7f0e0025;
		public static final int car_mode_on = 0x7f0e0026;
		public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0029;
		public static final int default_web_client_id = 0x7f0e002e;
		public static final int favorites = 0x7f0e003a;
		public static final int gcm_defaultSenderId = 0x7f0e003b;
		public static final int google_api_key = 0x7f0e003c;
		public static final int google_app_id = 0x7f0e003d;
		public static final int google_crash_reporting_api_key = 0x7f0e003e;
		public static final int google_storage_bucket = 0x7f0e003f;
		public static final int internet = 0x7f0e0042;
		public static final int local = 0x7f0e0043;
		public static final int national = 0x7f0e007c;
		public static final int privacy_policy = 0x7f0e0083;
		public static final int project_id = 0x7f0e0084;
		public static final int try_again = 0x7f0e0090;
	}

	public static final class style {
		private style() {}

		public static final int Theme_AllFM = 0x7f0f011c;
	}

	public static final class xml {
		private xml() {}

		public static final int automotive_app_desc = 0x7f110000;
		public static final int backup_rules = 0x7f110001;
		public static final int data_extraction_rules = 0x7f110002;
		public static final int network_security_config = 0x7f110004;
	}
}
