/*
 * Holds one trip record: an Integer ai, the trip type, frequency, sex and age codes, the transport
 * mode, the start time as text, the distance and duration, and four pollutant amounts. Values come
 * in through the constructor and can be read or replaced through getters and setters. Nothing is
 * validated, and every field is a boxed type, so any of them may be null. Unlike the values
 * ResultatsFamilia posts, the record has no CO2 or CO2eq fields.
 */
package com.bradetix.atmoos;

public class Trajectes {
    private Integer ai, tipusTrajecte, frequencia, sexe, edat, modeTransport, temps;
    private String horaTrajecte;
    private Double co, cov, nox, pm, km;

    /**
     * The arguments run mode, time, km, temps and then the four pollutants, which differs from the
     * order the fields are declared in. Swapping two Integer or two Double arguments still
     * compiles, so check the call order when editing.
     */
    public Trajectes(Integer ai, Integer tipusTrajecte, Integer frequencia, Integer sexe, Integer edat, Integer modeTransport, String horaTrajecte, Double km, Integer temps, Double co, Double cov, Double nox, Double pm) {
        this.ai= ai;
        this.tipusTrajecte = tipusTrajecte;
        this.frequencia = frequencia;
        this.sexe = sexe;
        this.edat = edat;
        this.modeTransport = modeTransport;
        this.horaTrajecte = horaTrajecte;
        this.km = km;
        this.temps = temps;
        this.co = co;
        this.cov = cov;
        this.nox = nox;
        this.pm = pm;
    }

    public Integer getAi() {
        return ai;
    }

    public void setAi(Integer ai) {
        this.ai = ai;
    }

    public Integer getTipusTrajecte() {
        return tipusTrajecte;
    }

    public void setTipusTrajecte(Integer tipusTrajecte) {
        this.tipusTrajecte = tipusTrajecte;
    }

    public Integer getSexe() {
        return sexe;
    }

    public void setSexe(Integer sexe) {
        this.sexe = sexe;
    }

    public Integer getFrequencia() {
        return frequencia;
    }

    public void setFrequencia(Integer frequencia) {
        this.frequencia = frequencia;
    }

    public Integer getEdat() {
        return edat;
    }

    public void setEdat(Integer edat) {
        this.edat = edat;
    }

    public Integer getModeTransport() {
        return modeTransport;
    }

    public void setModeTransport(Integer modeTransport) {
        this.modeTransport = modeTransport;
    }

    /**
     * Reads and writes horaTrajecte under the shorter name hora.
     */
    public String getHora() {
        return horaTrajecte;
    }

    public void setHora(String hora) {
        this.horaTrajecte = hora;
    }

    /**
     * The getters return boxed values, so assigning a null one to a primitive double or int throws
     * a NullPointerException when it is unboxed.
     */
    public Double getKm() {
        return km;
    }

    public void setKm(Double km) {
        this.km = km;
    }

    public Integer getTemps() {
        return temps;
    }

    public void setTemps(Integer temps) {
        this.temps = temps;
    }

    public Double getCo() {
        return co;
    }

    public void setCo(Double co) {
        this.co = co;
    }

    public Double getCov() {
        return cov;
    }

    public void setCov(Double cov) {
        this.cov = cov;
    }

    public Double getNox() {
        return nox;
    }

    public void setNox(Double nox) {
        this.nox = nox;
    }

    public Double getPm() {
        return pm;
    }

    public void setPm(Double pm) {
        this.pm = pm;
    }
}
