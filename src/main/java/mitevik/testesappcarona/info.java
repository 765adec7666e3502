package mitevik.testesappcarona;

import android.support.v7.app.AppCompatActivity;

import com.google.gson.annotations.SerializedName;

public class info extends AppCompatActivity {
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
