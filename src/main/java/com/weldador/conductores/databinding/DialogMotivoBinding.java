/*
 * Wraps the dialog_motivo layout, binding fourteen required child views under a FrameLayout root:
 * four AppCompatButtons, an EditText, a LinearLayout, two Spinners and six TextViews. inflate
 * creates the view tree and passes it to bind. Bind looks up each id in a fixed sequence and stops
 * at the first absent one, throwing with that name; otherwise it passes all fourteen views to the
 * private constructor. The holder keeps no other state and wires no listeners, so all behaviour
 * belongs to the code that reads the public fields.
 */
package com.weldador.conductores.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weldador.conductores.R;

public final class DialogMotivoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnCancelarMotivo;

  @NonNull
  public final AppCompatButton btnConfirmarMotivo;

  @NonNull
  public final AppCompatButton btnFotoFachadaMotivo;

  @NonNull
  public final AppCompatButton btnFotoFacturaMotivo;

  @NonNull
  public final EditText edtObservacion;

  /**
   * Bind only checks that layoutFotosMotivo exists, not what children it holds.
   */
  @NonNull
  public final LinearLayout layoutFotosMotivo;

  /**
   * Both Spinners are bound without adapters; filling them is left to the code that reads these
   * fields.
   */
  @NonNull
  public final Spinner spCausal;

  @NonNull
  public final Spinner spMotivo;

  @NonNull
  public final TextView txtAyudaFotosMotivo;

  @NonNull
  public final TextView txtDescripcionDialogo;

  @NonNull
  public final TextView txtLabelCausal;

  @NonNull
  public final TextView txtLabelFotosMotivo;

  @NonNull
  public final TextView txtLabelMotivo;

  @NonNull
  public final TextView txtTituloDialogo;

  /**
   * Parameters arrive in the same order bind looks them up. Adding a view means updating the field
   * list, this signature, the assignments and bind together.
   */
  private DialogMotivoBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnCancelarMotivo, @NonNull AppCompatButton btnConfirmarMotivo,
      @NonNull AppCompatButton btnFotoFachadaMotivo, @NonNull AppCompatButton btnFotoFacturaMotivo,
      @NonNull EditText edtObservacion, @NonNull LinearLayout layoutFotosMotivo,
      @NonNull Spinner spCausal, @NonNull Spinner spMotivo, @NonNull TextView txtAyudaFotosMotivo,
      @NonNull TextView txtDescripcionDialogo, @NonNull TextView txtLabelCausal,
      @NonNull TextView txtLabelFotosMotivo, @NonNull TextView txtLabelMotivo,
      @NonNull TextView txtTituloDialogo) {
    this.rootView = rootView;
    this.btnCancelarMotivo = btnCancelarMotivo;
    this.btnConfirmarMotivo = btnConfirmarMotivo;
    this.btnFotoFachadaMotivo = btnFotoFachadaMotivo;
    this.btnFotoFacturaMotivo = btnFotoFacturaMotivo;
    this.edtObservacion = edtObservacion;
    this.layoutFotosMotivo = layoutFotosMotivo;
    this.spCausal = spCausal;
    this.spMotivo = spMotivo;
    this.txtAyudaFotosMotivo = txtAyudaFotosMotivo;
    this.txtDescripcionDialogo = txtDescripcionDialogo;
    this.txtLabelCausal = txtLabelCausal;
    this.txtLabelFotosMotivo = txtLabelFotosMotivo;
    this.txtLabelMotivo = txtLabelMotivo;
    this.txtTituloDialogo = txtTituloDialogo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMotivoBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate: no parent is used, and the caller decides where the returned root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMotivoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the root's layout attributes be resolved against the parent's
    // type without the inflater adding the root. The explicit addView below does that, and only
    // when asked.
    View root = inflater.inflate(R.layout.dialog_motivo, parent, false);
    if (attachToParent) {
      // A true flag with a null parent throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMotivoBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id, which is reported below.
    int id;
    // With fourteen checks in field order, a layout missing both spCausal and txtTituloDialogo
    // reports spCausal. The block exits at the seventh check, and the fourteenth is never reached.
    missingId: {
      id = R.id.btnCancelarMotivo;
      AppCompatButton btnCancelarMotivo = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelarMotivo == null) {
        break missingId;
      }

      id = R.id.btnConfirmarMotivo;
      AppCompatButton btnConfirmarMotivo = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmarMotivo == null) {
        break missingId;
      }

      id = R.id.btnFotoFachadaMotivo;
      AppCompatButton btnFotoFachadaMotivo = ViewBindings.findChildViewById(rootView, id);
      if (btnFotoFachadaMotivo == null) {
        break missingId;
      }

      id = R.id.btnFotoFacturaMotivo;
      AppCompatButton btnFotoFacturaMotivo = ViewBindings.findChildViewById(rootView, id);
      if (btnFotoFacturaMotivo == null) {
        break missingId;
      }

      id = R.id.edtObservacion;
      // findChildViewById is generic, so the declared type here sets the cast. A view with this id
      // but of another class fails with ClassCastException instead of reaching the null check.
      EditText edtObservacion = ViewBindings.findChildViewById(rootView, id);
      if (edtObservacion == null) {
        break missingId;
      }

      id = R.id.layoutFotosMotivo;
      LinearLayout layoutFotosMotivo = ViewBindings.findChildViewById(rootView, id);
      if (layoutFotosMotivo == null) {
        break missingId;
      }

      id = R.id.spCausal;
      Spinner spCausal = ViewBindings.findChildViewById(rootView, id);
      if (spCausal == null) {
        break missingId;
      }

      id = R.id.spMotivo;
      Spinner spMotivo = ViewBindings.findChildViewById(rootView, id);
      if (spMotivo == null) {
        break missingId;
      }

      id = R.id.txtAyudaFotosMotivo;
      TextView txtAyudaFotosMotivo = ViewBindings.findChildViewById(rootView, id);
      if (txtAyudaFotosMotivo == null) {
        break missingId;
      }

      id = R.id.txtDescripcionDialogo;
      TextView txtDescripcionDialogo = ViewBindings.findChildViewById(rootView, id);
      if (txtDescripcionDialogo == null) {
        break missingId;
      }

      id = R.id.txtLabelCausal;
      TextView txtLabelCausal = ViewBindings.findChildViewById(rootView, id);
      if (txtLabelCausal == null) {
        break missingId;
      }

      id = R.id.txtLabelFotosMotivo;
      TextView txtLabelFotosMotivo = ViewBindings.findChildViewById(rootView, id);
      if (txtLabelFotosMotivo == null) {
        break missingId;
      }

      id = R.id.txtLabelMotivo;
      TextView txtLabelMotivo = ViewBindings.findChildViewById(rootView, id);
      if (txtLabelMotivo == null) {
        break missingId;
      }

      id = R.id.txtTituloDialogo;
      TextView txtTituloDialogo = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloDialogo == null) {
        break missingId;
      }

      // The root's FrameLayout cast is checked only here, after all fourteen lookups have
      // succeeded.
      return new DialogMotivoBinding((FrameLayout) rootView, btnCancelarMotivo, btnConfirmarMotivo,
          btnFotoFachadaMotivo, btnFotoFacturaMotivo, edtObservacion, layoutFotosMotivo, spCausal,
          spMotivo, txtAyudaFotosMotivo, txtDescripcionDialogo, txtLabelCausal, txtLabelFotosMotivo,
          txtLabelMotivo, txtTituloDialogo);
    }
    // Only the id held when the block was left is reported; views later in the sequence are never
    // checked in that case.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
