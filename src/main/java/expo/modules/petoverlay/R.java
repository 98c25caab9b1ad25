package expo.modules.petoverlay;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_pet_notification = 2131165282;

        private drawable() {}
    }

    public static final class xml {
        public static int actualizador_paths = 2131886080;

        private xml() {}
    }
}
