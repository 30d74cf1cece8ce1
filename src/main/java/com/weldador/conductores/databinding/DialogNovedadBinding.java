/*
 * Holds the dialog_novedad view tree: a FrameLayout root plus five required children, namely two
 * AppCompatButtons, an EditText, a Spinner and a TextView. Bind resolves the children in order and
 * builds the holder only if all are present. Both inflate overloads end in bind, so every instance
 * has passed the same checks.
 */
package com.weldador.conductores.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weldador.conductores.R;

public final class DialogNovedadBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnActivarNovedad;

  @NonNull
  public final AppCompatButton btnCancelarNovedad;

  @NonNull
  public final EditText edtDetalleNovedad;

  @NonNull
  public final Spinner spNovedad;

  @NonNull
  public final TextView txtNovedadFactura;

  /**
   * Only bind calls this constructor, after each argument has passed its null check.
   */
  private DialogNovedadBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnActivarNovedad, @NonNull AppCompatButton btnCancelarNovedad,
      @NonNull EditText edtDetalleNovedad, @NonNull Spinner spNovedad,
      @NonNull TextView txtNovedadFactura) {
    this.rootView = rootView;
    this.btnActivarNovedad = btnActivarNovedad;
    this.btnCancelarNovedad = btnCancelarNovedad;
    this.edtDetalleNovedad = edtDetalleNovedad;
    this.spNovedad = spNovedad;
    this.txtNovedadFactura = txtNovedadFactura;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNovedadBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout attributes have no container to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNovedadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_novedad, parent, false);
    // attachToParent true with a null parent fails at addView, before any binding happens.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNovedadBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.btnActivarNovedad;
      AppCompatButton btnActivarNovedad = ViewBindings.findChildViewById(rootView, id);
      if (btnActivarNovedad == null) {
        break missingId;
      }

      id = R.id.btnCancelarNovedad;
      AppCompatButton btnCancelarNovedad = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelarNovedad == null) {
        break missingId;
      }

      id = R.id.edtDetalleNovedad;
      EditText edtDetalleNovedad = ViewBindings.findChildViewById(rootView, id);
      if (edtDetalleNovedad == null) {
        break missingId;
      }

      // spNovedad is only located here; this holder never touches its entries or selection.
      id = R.id.spNovedad;
      Spinner spNovedad = ViewBindings.findChildViewById(rootView, id);
      if (spNovedad == null) {
        break missingId;
      }

      id = R.id.txtNovedadFactura;
      TextView txtNovedadFactura = ViewBindings.findChildViewById(rootView, id);
      if (txtNovedadFactura == null) {
        break missingId;
      }

      // If the layout root is not a FrameLayout, the cast fails here with ClassCastException, even
      // though all five children were found.
      return new DialogNovedadBinding((FrameLayout) rootView, btnActivarNovedad,
          btnCancelarNovedad, edtDetalleNovedad, spNovedad, txtNovedadFactura);
    }
    // Example: with edtDetalleNovedad and spNovedad both missing, id still holds
    // edtDetalleNovedad's value when the block is left, so the message names only that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
