package com.bradetix.atmoos;

/**
 * Enquesta d'implicació per als centres dels municipis TER i MAT. MainActivity l'obre per a
 * aquests idMuni.
 */
public class Implicat_ter extends Implicat {
}
