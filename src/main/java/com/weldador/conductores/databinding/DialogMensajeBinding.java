/*
 * Binds the dialog_mensaje layout. The inflate overloads produce a root view and pass it to bind,
 * which resolves three required children by id and wraps them, with the FrameLayout root, in one
 * immutable holder. A missing child stops binding with a NullPointerException naming its resource
 * id, so a partly filled instance never exists.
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

public final class DialogMensajeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnCerrarMensaje;

  @NonNull
  public final TextView txtMensajeModal;

  @NonNull
  public final TextView txtTituloMensaje;

  /**
   * The constructor is private, so instances come only from bind, after each view has been checked
   * non-null.
   */
  private DialogMensajeBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnCerrarMensaje, @NonNull TextView txtMensajeModal,
      @NonNull TextView txtTituloMensaje) {
    this.rootView = rootView;
    this.btnCerrarMensaje = btnCerrarMensaje;
    this.txtMensajeModal = txtMensajeModal;
    this.txtTituloMensaje = txtTituloMensaje;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMensajeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is returned detached for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMensajeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_mensaje, parent, false);
    // When this flag is true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMensajeBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnCerrarMensaje;
      // If btnCerrarMensaje and txtTituloMensaje are both absent, id still holds the first of them
      // when the block is left, so only that name appears in the message.
      AppCompatButton btnCerrarMensaje = ViewBindings.findChildViewById(rootView, id);
      if (btnCerrarMensaje == null) {
        break missingId;
      }

      id = R.id.txtMensajeModal;
      TextView txtMensajeModal = ViewBindings.findChildViewById(rootView, id);
      if (txtMensajeModal == null) {
        break missingId;
      }

      id = R.id.txtTituloMensaje;
      TextView txtTituloMensaje = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloMensaje == null) {
        break missingId;
      }

      return new DialogMensajeBinding((FrameLayout) rootView, btnCerrarMensaje, txtMensajeModal,
          txtTituloMensaje);
    }
    // getResourceName turns the numeric id into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
