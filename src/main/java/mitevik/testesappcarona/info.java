/*
 * Gson maps a user record's JSON keys onto these fields, and the "matricula" value goes into the
 * int field mat, so it must be numeric.
 */
package mitevik.testesappcarona;

import com.google.gson.annotations.SerializedName;

public class info {
    @SerializedName("uid")
    public int uid;

    @SerializedName("matricula")
    public int mat;

    @SerializedName("nome")
    public String name;

    @SerializedName("telefone")
    public String telefone;

    @SerializedName("idade")
    public String idade;

    @SerializedName("email")
    public String email;
}
