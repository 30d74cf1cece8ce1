/*
 * Binds the dialog_pospuestos layout into a holder with its FrameLayout root, one AppCompatButton,
 * a LinearLayout container and two TextViews. inflate builds the tree and calls bind. Bind
 * resolves each id in order and constructs the holder only when all four views are present;
 * otherwise it throws, naming the missing view.
 */
package com.weldador.conductores.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weldador.conductores.R;

public final class DialogPospuestosBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnCerrarPospuestos;

  /**
   * Only the container itself is checked, and it may have no children at bind time.
   */
  @NonNull
  public final LinearLayout contenedorPospuestosDialog;

  @NonNull
  public final TextView txtEmptyPospuestosDialog;

  @NonNull
  public final TextView txtResumenPospuestosDialog;

  /**
   * The constructor is private, so bind has confirmed all four views are non-null before
   * construction.
   */
  private DialogPospuestosBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnCerrarPospuestos,
      @NonNull LinearLayout contenedorPospuestosDialog,
      @NonNull TextView txtEmptyPospuestosDialog, @NonNull TextView txtResumenPospuestosDialog) {
    this.rootView = rootView;
    this.btnCerrarPospuestos = btnCerrarPospuestos;
    this.contenedorPospuestosDialog = contenedorPospuestosDialog;
    this.txtEmptyPospuestosDialog = txtEmptyPospuestosDialog;
    this.txtResumenPospuestosDialog = txtResumenPospuestosDialog;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPospuestosBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached root; no parent is used for layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPospuestosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because the inflater is told not to attach, the returned View is the layout root itself,
    // which bind casts to FrameLayout.
    View root = inflater.inflate(R.layout.dialog_pospuestos, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPospuestosBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnCerrarPospuestos;
      AppCompatButton btnCerrarPospuestos = ViewBindings.findChildViewById(rootView, id);
      if (btnCerrarPospuestos == null) {
        break missingId;
      }

      id = R.id.contenedorPospuestosDialog;
      // findChildViewById searches only below rootView, so the id must sit on a descendant, not on
      // the root.
      LinearLayout contenedorPospuestosDialog = ViewBindings.findChildViewById(rootView, id);
      if (contenedorPospuestosDialog == null) {
        break missingId;
      }

      id = R.id.txtEmptyPospuestosDialog;
      TextView txtEmptyPospuestosDialog = ViewBindings.findChildViewById(rootView, id);
      if (txtEmptyPospuestosDialog == null) {
        break missingId;
      }

      id = R.id.txtResumenPospuestosDialog;
      TextView txtResumenPospuestosDialog = ViewBindings.findChildViewById(rootView, id);
      if (txtResumenPospuestosDialog == null) {
        break missingId;
      }

      return new DialogPospuestosBinding((FrameLayout) rootView, btnCerrarPospuestos,
          contenedorPospuestosDialog, txtEmptyPospuestosDialog, txtResumenPospuestosDialog);
    }
    // Example: if the layout lacks both txtEmptyPospuestosDialog and txtResumenPospuestosDialog,
    // the block exits at the third check, and only txtEmptyPospuestosDialog is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
