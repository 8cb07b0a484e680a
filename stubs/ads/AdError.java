// Stand-in for the ad SDK's error object; the stand-ins never fail, so it carries nothing.
package ads;

public class AdError {
}
