// Stand-in for the ad SDK's initialization status: carries nothing.
package adinit;

public class InitStatus {
}
