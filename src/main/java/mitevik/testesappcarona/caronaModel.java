/*
 * Gson fills one ride record from JSON, and each @SerializedName maps a JSON key onto a field,
 * even where the field name differs.
 */
package mitevik.testesappcarona;

import com.google.gson.annotations.SerializedName;

public class caronaModel {
    @SerializedName("cid")
    public int cid;

    @SerializedName("data")
    public String data;

    @SerializedName("horario")
    public String horario;

    /**
     * The keys origem and destino land in the fields local and chegada.
     */
    @SerializedName("origem")
    public String local;

    @SerializedName("destino")
    public String chegada;

    @SerializedName("vagas")
    public int vagas;

    @SerializedName("recado")
    public String recado;

    @SerializedName("nome")
    public String nome;

    @SerializedName("feita")
    public String feita;

    @SerializedName("matricula")
    public String matricula;

    @SerializedName("pessoa")
    public String pessoa;

    @SerializedName("dividirPreco")
    public String dividirPreco;
}
