// Stand-in for the AdColony SDK's reward info; the project reads none of it.
package com.adcolony.sdk;

public class AdColonyReward {
    AdColonyReward() {
    }
}
