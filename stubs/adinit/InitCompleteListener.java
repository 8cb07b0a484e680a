// Stand-in for the ad SDK's initialization-complete callback.
package adinit;

public interface InitCompleteListener {
    void onComplete(InitStatus initializationStatus);
}
