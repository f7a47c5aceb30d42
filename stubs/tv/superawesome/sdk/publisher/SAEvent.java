// Stand-in for the SuperAwesome SDK's ad events: only the ones the project handles.
package tv.superawesome.sdk.publisher;

public enum SAEvent {
    adLoaded, adAlreadyLoaded, adEmpty, adFailedToLoad, adFailedToShow, adShown, adClicked, adEnded, adClosed
}
