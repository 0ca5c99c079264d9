// Stand-in for the ad SDK's initialization callback.
package adinit;

public interface InitListener {
    void onComplete();
}
