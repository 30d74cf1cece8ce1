/*
 * Binds the activity_login layout's views to typed final fields in the same way. inflate
 * optionally attaches the inflated root to parent and passes it to bind. bind looks up each
 * required id in alphabetical order, then either builds the binding with every field non-null or
 * throws NullPointerException naming the first missing id. The root must be a FrameLayout.
 */
package com.weldador.conductores.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.weldador.conductores.R;

/**
 * Only bind creates instances, through the private constructor, so each public field below always
 * holds a view found under the bound root.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnIngresar;

  @NonNull
  public final LinearLayout contenidoLogin;

  @NonNull
  public final TextInputEditText edtClave;

  @NonNull
  public final TextInputEditText edtUsuario;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final TextInputLayout inputClave;

  @NonNull
  public final TextInputLayout inputUsuario;

  @NonNull
  public final FrameLayout overlayLogin;

  @NonNull
  public final ProgressBar progreso;

  @NonNull
  public final TextView txtServidor;

  @NonNull
  public final TextView txtTitulo;

  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull Button btnIngresar,
      @NonNull LinearLayout contenidoLogin, @NonNull TextInputEditText edtClave,
      @NonNull TextInputEditText edtUsuario, @NonNull ImageView imgLogo,
      @NonNull TextInputLayout inputClave, @NonNull TextInputLayout inputUsuario,
      @NonNull FrameLayout overlayLogin, @NonNull ProgressBar progreso,
      @NonNull TextView txtServidor, @NonNull TextView txtTitulo) {
    this.rootView = rootView;
    this.btnIngresar = btnIngresar;
    this.contenidoLogin = contenidoLogin;
    this.edtClave = edtClave;
    this.edtUsuario = edtUsuario;
    this.imgLogo = imgLogo;
    this.inputClave = inputClave;
    this.inputUsuario = inputUsuario;
    this.overlayLogin = overlayLogin;
    this.progreso = progreso;
    this.txtServidor = txtServidor;
    this.txtTitulo = txtTitulo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies only layout params here. Attachment is done by addView, so bind always
    // receives the inflated root rather than the parent, and attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's id.
    int id;
    missingId: {
      // Lookups run in alphabetical order of id names. If both btnIngresar and txtTitulo are
      // absent, the exception names btnIngresar only.
      id = R.id.btnIngresar;
      Button btnIngresar = ViewBindings.findChildViewById(rootView, id);
      if (btnIngresar == null) {
        break missingId;
      }

      id = R.id.contenidoLogin;
      LinearLayout contenidoLogin = ViewBindings.findChildViewById(rootView, id);
      if (contenidoLogin == null) {
        break missingId;
      }

      id = R.id.edtClave;
      // edtClave and inputClave are looked up independently, and bind does not check that one sits
      // inside the other. A layout that keeps inputClave but drops edtClave still fails on
      // edtClave.
      TextInputEditText edtClave = ViewBindings.findChildViewById(rootView, id);
      if (edtClave == null) {
        break missingId;
      }

      id = R.id.edtUsuario;
      TextInputEditText edtUsuario = ViewBindings.findChildViewById(rootView, id);
      if (edtUsuario == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.inputClave;
      TextInputLayout inputClave = ViewBindings.findChildViewById(rootView, id);
      if (inputClave == null) {
        break missingId;
      }

      id = R.id.inputUsuario;
      TextInputLayout inputUsuario = ViewBindings.findChildViewById(rootView, id);
      if (inputUsuario == null) {
        break missingId;
      }

      id = R.id.overlayLogin;
      FrameLayout overlayLogin = ViewBindings.findChildViewById(rootView, id);
      if (overlayLogin == null) {
        break missingId;
      }

      id = R.id.progreso;
      ProgressBar progreso = ViewBindings.findChildViewById(rootView, id);
      if (progreso == null) {
        break missingId;
      }

      id = R.id.txtServidor;
      TextView txtServidor = ViewBindings.findChildViewById(rootView, id);
      if (txtServidor == null) {
        break missingId;
      }

      id = R.id.txtTitulo;
      TextView txtTitulo = ViewBindings.findChildViewById(rootView, id);
      if (txtTitulo == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameters, since several share a type and a
      // swap would still compile. A root that is not a FrameLayout throws ClassCastException here.
      return new ActivityLoginBinding((FrameLayout) rootView, btnIngresar, contenidoLogin,
          edtClave, edtUsuario, imgLogo, inputClave, inputUsuario, overlayLogin, progreso,
          txtServidor, txtTitulo);
    }
    // Reached only through a break. The id is turned into its full resource name, so the message
    // reads as a named id rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
