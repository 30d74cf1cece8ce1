/*
 * Binds the dialog_parcial layout into a holder of eight required views under a FrameLayout root:
 * four AppCompatButtons, a LinearLayout container, an EditText and two Spinners. The inflate
 * overloads create the tree and pass it to bind, which checks each id in sequence and throws at
 * the first missing one. A constructed instance therefore always has all eight references
 * non-null. The fields are final and set once, so views added later inside contenedorParciales are
 * reached through that container, not through new fields.
 */
package com.weldador.conductores.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weldador.conductores.R;

public final class DialogParcialBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnCancelarParcial;

  @NonNull
  public final AppCompatButton btnConfirmarParcial;

  @NonNull
  public final AppCompatButton btnFotoFachadaParcial;

  @NonNull
  public final AppCompatButton btnFotoFacturaParcial;

  /**
   * Bind requires contenedorParciales to exist but does not inspect its children, so it may start
   * empty.
   */
  @NonNull
  public final LinearLayout contenedorParciales;

  @NonNull
  public final EditText edtObservacionParcial;

  @NonNull
  public final Spinner spCausalParcial;

  @NonNull
  public final Spinner spMotivoParcial;

  /**
   * Argument order matches the lookup order in bind; keep the two aligned when views change.
   */
  private DialogParcialBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnCancelarParcial, @NonNull AppCompatButton btnConfirmarParcial,
      @NonNull AppCompatButton btnFotoFachadaParcial,
      @NonNull AppCompatButton btnFotoFacturaParcial, @NonNull LinearLayout contenedorParciales,
      @NonNull EditText edtObservacionParcial, @NonNull Spinner spCausalParcial,
      @NonNull Spinner spMotivoParcial) {
    this.rootView = rootView;
    this.btnCancelarParcial = btnCancelarParcial;
    this.btnConfirmarParcial = btnConfirmarParcial;
    this.btnFotoFachadaParcial = btnFotoFachadaParcial;
    this.btnFotoFacturaParcial = btnFotoFacturaParcial;
    this.contenedorParciales = contenedorParciales;
    this.edtObservacionParcial = edtObservacionParcial;
    this.spCausalParcial = spCausalParcial;
    this.spMotivoParcial = spMotivoParcial;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogParcialBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflate with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogParcialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the inflated root rather than the
    // parent, and that root is what bind needs.
    View root = inflater.inflate(R.layout.dialog_parcial, parent, false);
    if (attachToParent) {
      // This call needs a non-null parent whenever the flag is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogParcialBinding bind(@NonNull View rootView) {
    // Any missing child view leaves the block with its id, which is reported below.
    int id;
    // Example: if only spMotivoParcial is absent, seven lookups succeed and id ends as
    // R.id.spMotivoParcial. The block is left at the last check, and that name is reported.
    missingId: {
      id = R.id.btnCancelarParcial;
      AppCompatButton btnCancelarParcial = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelarParcial == null) {
        break missingId;
      }

      id = R.id.btnConfirmarParcial;
      AppCompatButton btnConfirmarParcial = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmarParcial == null) {
        break missingId;
      }

      id = R.id.btnFotoFachadaParcial;
      AppCompatButton btnFotoFachadaParcial = ViewBindings.findChildViewById(rootView, id);
      if (btnFotoFachadaParcial == null) {
        break missingId;
      }

      id = R.id.btnFotoFacturaParcial;
      AppCompatButton btnFotoFacturaParcial = ViewBindings.findChildViewById(rootView, id);
      if (btnFotoFacturaParcial == null) {
        break missingId;
      }

      id = R.id.contenedorParciales;
      // The declared LinearLayout type is enforced at this assignment; a view with this id of
      // another class throws ClassCastException.
      LinearLayout contenedorParciales = ViewBindings.findChildViewById(rootView, id);
      if (contenedorParciales == null) {
        break missingId;
      }

      id = R.id.edtObservacionParcial;
      EditText edtObservacionParcial = ViewBindings.findChildViewById(rootView, id);
      if (edtObservacionParcial == null) {
        break missingId;
      }

      id = R.id.spCausalParcial;
      Spinner spCausalParcial = ViewBindings.findChildViewById(rootView, id);
      if (spCausalParcial == null) {
        break missingId;
      }

      id = R.id.spMotivoParcial;
      Spinner spMotivoParcial = ViewBindings.findChildViewById(rootView, id);
      if (spMotivoParcial == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout only here, once every child lookup has passed.
      return new DialogParcialBinding((FrameLayout) rootView, btnCancelarParcial,
          btnConfirmarParcial, btnFotoFachadaParcial, btnFotoFacturaParcial, contenedorParciales,
          edtObservacionParcial, spCausalParcial, spMotivoParcial);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
