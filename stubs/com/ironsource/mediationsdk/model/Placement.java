// Stand-in for the IronSource SDK's placement of a rewarded ad; the project uses it as a type only.
package com.ironsource.mediationsdk.model;

public class Placement {
}
