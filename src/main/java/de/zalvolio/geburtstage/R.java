package de.zalvolio.geburtstage;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg              = 0x7f020000;
        public static int card            = 0x7f020001;
        public static int cardStroke      = 0x7f020002;
        public static int textPrimary     = 0x7f020006;
        public static int textMuted       = 0x7f020005;
        public static int textAccent      = 0x7f020004;
        public static int ic_launcher_bg  = 0x7f020003;
    }

    public static final class id {
        private id() {}
        public static int rootLayout     = 0x7f040014;
        public static int btnHeroBell    = 0x7f040004;
        public static int tvHeroInitials = 0x7f04001e;
        public static int tvHeroDate     = 0x7f04001c;
        public static int tvHeroName     = 0x7f04001f;
        public static int tvHeroInfo     = 0x7f04001d;
        public static int dotsRow        = 0x7f04000a;
        public static int flipper        = 0x7f04000f;
        public static int list           = 0x7f040011;
        public static int tvEmpty        = 0x7f04001b;
        public static int btnEdit        = 0x7f040002;
        public static int btnExport      = 0x7f040003;
        public static int btnImport      = 0x7f040005;
        public static int searchInput    = 0x7f040015;
        public static int btnSort        = 0x7f040006;
        public static int btnAllBell     = 0x7f040001;
        public static int tvInitials     = 0x7f040020;
        public static int tvName         = 0x7f040022;
        public static int tvBell         = 0x7f040018;
        public static int tvMeta         = 0x7f040021;
        public static int tvDays         = 0x7f04001a;
        public static int etFirstName    = 0x7f04000c;
        public static int etLastName     = 0x7f04000d;
        public static int etBirth        = 0x7f04000b;
        public static int flipTour       = 0x7f04000e;
        public static int btnTourNext    = 0x7f040008;
        public static int btnTourSkip    = 0x7f040009;
        public static int pageStats      = 0x7f040012;
        public static int tvAge          = 0x7f040017;
        public static int tvDate         = 0x7f040019;
        public static int tvStats        = 0x7f040023;
        public static int spinner        = 0x7f040016;
        public static int btnTourLater   = 0x7f040007;
        public static int btnAdd         = 0x7f040000;
        public static int heatmapView    = 0x7f040010;
        public static int pyramidView    = 0x7f040013;
        public static int tvToday        = 0x7f040024;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f050000;
        public static int dialog_add    = 0x7f050001;
        public static int item_colleague = 0x7f050004;
        public static int dialog_reminder = 0x7f050002;
        public static int dialog_tour   = 0x7f050003;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_hero              = 0x7f030004;
        public static int bg_avatar            = 0x7f030000;
        public static int bg_card              = 0x7f030002;
        public static int bg_badge             = 0x7f030001;
        public static int bg_fab               = 0x7f030003;
        public static int ic_launcher_foreground = 0x7f030005;
        public static int ic_notification      = 0x7f030006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f060000;
    }

    public static final class string {
        private string() {}
        public static int app_name      = 0x7f070000;
        public static int title         = 0x7f070004;
        public static int hero_label    = 0x7f070003;
        public static int dialog_hint      = 0x7f070001;
        public static int dialog_question  = 0x7f070002;
    }

    public static final class style {
        private style() {}
        public static int Theme_Geburtstage = 0x7f080000;
    }

    // ── Animation resources ───────────────────────────────────────────────────
    public static final class anim {
        private anim() {}
        public static int slide_in_right  = 0x7f010000;
        public static int slide_out_left  = 0x7f010001;
    }
}
