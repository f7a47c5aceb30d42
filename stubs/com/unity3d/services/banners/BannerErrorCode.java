// Stand-in for the Unity Ads SDK's banner error codes: only the one the project checks.
package com.unity3d.services.banners;

public enum BannerErrorCode {
    NO_FILL
}
