/*
 * Inflates or wraps the dialog_confirmacion layout and holds direct references to its FrameLayout
 * root and four required child views. Both inflate overloads end in bind, which looks up each
 * child by id once. Bind then either builds the holder or throws, naming the first id it could not
 * find. Callers read the public final fields instead of repeating lookups, and getRoot hands the
 * root to whatever displays it.
 */
package com.weldador.conductores.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weldador.conductores.R;

public final class DialogConfirmacionBinding implements ViewBinding {
  /**
   * The root is private and reached only through getRoot, which meets the ViewBinding contract.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnAceptarConfirmacion;

  @NonNull
  public final AppCompatButton btnCancelarConfirmacion;

  @NonNull
  public final TextView txtMensajeConfirmacion;

  @NonNull
  public final TextView txtTituloConfirmacion;

  private DialogConfirmacionBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnAceptarConfirmacion,
      @NonNull AppCompatButton btnCancelarConfirmacion,
      @NonNull TextView txtMensajeConfirmacion, @NonNull TextView txtTituloConfirmacion) {
    this.rootView = rootView;
    this.btnAceptarConfirmacion = btnAceptarConfirmacion;
    this.btnCancelarConfirmacion = btnCancelarConfirmacion;
    this.txtMensajeConfirmacion = txtMensajeConfirmacion;
    this.txtTituloConfirmacion = txtTituloConfirmacion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogConfirmacionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes are not resolved against any
    // container and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogConfirmacionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so it returns the inflated root rather than the
    // parent. The parent only supplies layout parameters, and attaching happens separately below.
    View root = inflater.inflate(R.layout.dialog_confirmacion, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogConfirmacionBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnAceptarConfirmacion;
      // findChildViewById searches rootView's descendants, not rootView itself, so a root that is
      // not a ViewGroup fails at this first id.
      AppCompatButton btnAceptarConfirmacion = ViewBindings.findChildViewById(rootView, id);
      if (btnAceptarConfirmacion == null) {
        break missingId;
      }

      id = R.id.btnCancelarConfirmacion;
      AppCompatButton btnCancelarConfirmacion = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelarConfirmacion == null) {
        break missingId;
      }

      id = R.id.txtMensajeConfirmacion;
      TextView txtMensajeConfirmacion = ViewBindings.findChildViewById(rootView, id);
      if (txtMensajeConfirmacion == null) {
        break missingId;
      }

      id = R.id.txtTituloConfirmacion;
      TextView txtTituloConfirmacion = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloConfirmacion == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout. Any other root type throws
      // ClassCastException even after all four children were found.
      return new DialogConfirmacionBinding((FrameLayout) rootView, btnAceptarConfirmacion,
          btnCancelarConfirmacion, txtMensajeConfirmacion, txtTituloConfirmacion);
    }
    // Lookups run in field order, so when several views are absent only the first one is named,
    // for example btnAceptarConfirmacion ahead of the rest.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
