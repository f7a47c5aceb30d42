package com.RensaRix.KidsLearnProfessios3.resources;

public final class R {

    private R() {
    }
}
