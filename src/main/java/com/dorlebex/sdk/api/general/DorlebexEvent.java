package com.dorlebex.sdk.api.general;

public class DorlebexEvent {
    private String title;
    private int position;

    /**
     * The position is fixed at construction. The title stays null until set.
     */
    public DorlebexEvent(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }
}
