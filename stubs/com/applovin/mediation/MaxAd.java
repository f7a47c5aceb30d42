// Stand-in for the AppLovin MAX SDK's loaded ad; the project uses it as a type only.
package com.applovin.mediation;

public interface MaxAd {
}
