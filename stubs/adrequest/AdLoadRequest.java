// Stand-in for the ad SDK's load request and its builder; they carry nothing.
package adrequest;

public final class AdLoadRequest {
    public AdLoadRequest(Builder builder) {
    }

    public static final class Builder {
        public Builder() {
        }
    }
}
