package jp.co.galsalia.nv_vpn_sdk;

public final class R {

    private R() {

    }

    public static final class string {

        private string() {}

        public static final int androidx_startup = 2131886131;
    }
}
