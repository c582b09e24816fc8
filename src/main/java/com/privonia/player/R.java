package com.privonia.player;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int coreplayer_audio_n = 2131689559;
        public static int coreplayer_channel_unavailable = 2131689560;
        public static int coreplayer_decoders_none = 2131689561;
        public static int coreplayer_lang_original = 2131689562;
        public static int coreplayer_subs_off = 2131689563;
        public static int coreplayer_subtitle_n = 2131689564;
    }
}
