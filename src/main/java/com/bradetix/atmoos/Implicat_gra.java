package com.bradetix.atmoos;

/**
 * Enquesta d'implicació per als centres del municipi GRA. MainActivity l'obre per a idMuni GRA.
 */
public class Implicat_gra extends Implicat {
}
