/*
 * Binds the activity_entregas layout's views to typed final fields, so callers can reach them
 * without their own lookups. Control runs from inflate(inflater) to inflate(inflater, parent,
 * attachToParent) to bind(root). The layout is inflated, optionally added to parent, and then bind
 * looks up each required child id in turn and hands every result to the private constructor. bind
 * either returns a binding whose fields are all non-null or throws NullPointerException naming the
 * first id it could not find, so no partly filled binding is ever built. The root must be a
 * FrameLayout because bind casts it.
 */
package com.weldador.conductores.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weldador.conductores.R;

/**
 * Instances come only from bind, because the constructor is private. That keeps the rule that each
 * public field refers to a view found under the View passed to bind.
 */
public final class ActivityEntregasBinding implements ViewBinding {
  /**
   * This field stays private and is exposed through getRoot. getRoot declares FrameLayout rather
   * than View, so callers can use FrameLayout methods on the root without casting.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is final and assigned once in the constructor. The binding holds plain
   * references, so every field stays tied to the view tree it was bound from for the life of this
   * object.
   */
  @NonNull
  public final LinearLayout boxConnectionStatus;

  /**
   * btnAbrirMaps is an ImageButton while the other btn fields are AppCompatButton. The type
   * declared here must match the view class in the layout, or the lookup in bind fails with a cast
   * error.
   */
  @NonNull
  public final ImageButton btnAbrirMaps;

  @NonNull
  public final AppCompatButton btnCerrarSesion;

  @NonNull
  public final AppCompatButton btnCompleto;

  @NonNull
  public final AppCompatButton btnFinalizarRuta;

  @NonNull
  public final AppCompatButton btnIniciarRuta;

  @NonNull
  public final AppCompatButton btnNoEntregado;

  @NonNull
  public final AppCompatButton btnNovedadEntrega;

  @NonNull
  public final AppCompatButton btnParcial;

  @NonNull
  public final AppCompatButton btnPosponer;

  @NonNull
  public final AppCompatButton btnToggleAcciones;

  @NonNull
  public final AppCompatButton btnVerPospuestos;

  @NonNull
  public final AppCompatButton btnVerProductos;

  @NonNull
  public final LinearLayout cardEntrega;

  @NonNull
  public final LinearLayout cardPospuestos;

  @NonNull
  public final LinearLayout cardRuta;

  @NonNull
  public final LinearLayout cardSinEntrega;

  @NonNull
  public final LinearLayout contenidoEntregas;

  @NonNull
  public final LinearLayout layoutAccionesEntrega;

  @NonNull
  public final FrameLayout overlayCarga;

  @NonNull
  public final ProgressBar progresoGeneral;

  @NonNull
  public final ProgressBar progressOfflineSync;

  @NonNull
  public final TextView txtClienteActual;

  @NonNull
  public final TextView txtClientes;

  @NonNull
  public final TextView txtConductor;

  @NonNull
  public final TextView txtConnectionStatus;

  @NonNull
  public final TextView txtDireccionActual;

  @NonNull
  public final TextView txtEstadoRuta;

  @NonNull
  public final TextView txtFacturaActual;

  @NonNull
  public final TextView txtFacturas;

  @NonNull
  public final TextView txtFecha;

  @NonNull
  public final TextView txtObservacionActual;

  @NonNull
  public final TextView txtOrdenActualizado;

  @NonNull
  public final TextView txtOverlayMensaje;

  @NonNull
  public final TextView txtPendientes;

  @NonNull
  public final TextView txtPlaca;

  @NonNull
  public final TextView txtPospuestosCantidad;

  @NonNull
  public final TextView txtPospuestosResumen;

  @NonNull
  public final TextView txtResumenProductos;

  @NonNull
  public final TextView txtRuta;

  @NonNull
  public final TextView txtSinEntrega;

  /**
   * Parameters come in the same order that bind finds the views, which is alphabetical by id name.
   * Many parameters share a type, so swapping two AppCompatButton or two TextView arguments would
   * still compile and silently wire the wrong view. The argument list in bind's return must keep
   * this exact order.
   */
  private ActivityEntregasBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout boxConnectionStatus, @NonNull ImageButton btnAbrirMaps,
      @NonNull AppCompatButton btnCerrarSesion, @NonNull AppCompatButton btnCompleto,
      @NonNull AppCompatButton btnFinalizarRuta, @NonNull AppCompatButton btnIniciarRuta,
      @NonNull AppCompatButton btnNoEntregado, @NonNull AppCompatButton btnNovedadEntrega,
      @NonNull AppCompatButton btnParcial, @NonNull AppCompatButton btnPosponer,
      @NonNull AppCompatButton btnToggleAcciones, @NonNull AppCompatButton btnVerPospuestos,
      @NonNull AppCompatButton btnVerProductos, @NonNull LinearLayout cardEntrega,
      @NonNull LinearLayout cardPospuestos, @NonNull LinearLayout cardRuta,
      @NonNull LinearLayout cardSinEntrega, @NonNull LinearLayout contenidoEntregas,
      @NonNull LinearLayout layoutAccionesEntrega, @NonNull FrameLayout overlayCarga,
      @NonNull ProgressBar progresoGeneral, @NonNull ProgressBar progressOfflineSync,
      @NonNull TextView txtClienteActual, @NonNull TextView txtClientes,
      @NonNull TextView txtConductor, @NonNull TextView txtConnectionStatus,
      @NonNull TextView txtDireccionActual, @NonNull TextView txtEstadoRuta,
      @NonNull TextView txtFacturaActual, @NonNull TextView txtFacturas, @NonNull TextView txtFecha,
      @NonNull TextView txtObservacionActual, @NonNull TextView txtOrdenActualizado,
      @NonNull TextView txtOverlayMensaje, @NonNull TextView txtPendientes,
      @NonNull TextView txtPlaca, @NonNull TextView txtPospuestosCantidad,
      @NonNull TextView txtPospuestosResumen, @NonNull TextView txtResumenProductos,
      @NonNull TextView txtRuta, @NonNull TextView txtSinEntrega) {
    // These are plain assignments with no null checks. The fields are non-null only because bind
    // exits before construction whenever a lookup returns null.
    this.rootView = rootView;
    this.boxConnectionStatus = boxConnectionStatus;
    this.btnAbrirMaps = btnAbrirMaps;
    this.btnCerrarSesion = btnCerrarSesion;
    this.btnCompleto = btnCompleto;
    this.btnFinalizarRuta = btnFinalizarRuta;
    this.btnIniciarRuta = btnIniciarRuta;
    this.btnNoEntregado = btnNoEntregado;
    this.btnNovedadEntrega = btnNovedadEntrega;
    this.btnParcial = btnParcial;
    this.btnPosponer = btnPosponer;
    this.btnToggleAcciones = btnToggleAcciones;
    this.btnVerPospuestos = btnVerPospuestos;
    this.btnVerProductos = btnVerProductos;
    this.cardEntrega = cardEntrega;
    this.cardPospuestos = cardPospuestos;
    this.cardRuta = cardRuta;
    this.cardSinEntrega = cardSinEntrega;
    this.contenidoEntregas = contenidoEntregas;
    this.layoutAccionesEntrega = layoutAccionesEntrega;
    this.overlayCarga = overlayCarga;
    this.progresoGeneral = progresoGeneral;
    this.progressOfflineSync = progressOfflineSync;
    this.txtClienteActual = txtClienteActual;
    this.txtClientes = txtClientes;
    this.txtConductor = txtConductor;
    this.txtConnectionStatus = txtConnectionStatus;
    this.txtDireccionActual = txtDireccionActual;
    this.txtEstadoRuta = txtEstadoRuta;
    this.txtFacturaActual = txtFacturaActual;
    this.txtFacturas = txtFacturas;
    this.txtFecha = txtFecha;
    this.txtObservacionActual = txtObservacionActual;
    this.txtOrdenActualizado = txtOrdenActualizado;
    this.txtOverlayMensaje = txtOverlayMensaje;
    this.txtPendientes = txtPendientes;
    this.txtPlaca = txtPlaca;
    this.txtPospuestosCantidad = txtPospuestosCantidad;
    this.txtPospuestosResumen = txtPospuestosResumen;
    this.txtResumenProductos = txtResumenProductos;
    this.txtRuta = txtRuta;
    this.txtSinEntrega = txtSinEntrega;
  }

  /**
   * Returns the same root instance on every call and creates no new view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no parent layout params and stays unattached. The
   * caller must attach the returned root itself.
   */
  @NonNull
  public static ActivityEntregasBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEntregasBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the inflater can build layout params for the root, and attachment
    // happens separately below. Inflating with attach set to true would return the parent instead
    // of the layout root, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.activity_entregas, parent, false);
    // attachToParent true needs a non-null parent; with a null parent, addView throws
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEntregasBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's id.
    int id;
    // The label missingId and the String missingId declared after the block live in separate Java
    // namespaces, so they do not clash.
    missingId: {
      // Each step sets id before its lookup, so at any break id names the view just searched for.
      // Because ids are checked in alphabetical order, only the earliest missing one is reported:
      // if both btnParcial and txtFecha are absent, the message names btnParcial alone.
      id = R.id.boxConnectionStatus;
      // findChildViewById is generic, so its result is cast to the declared local type at this
      // assignment. A view that has this id but a different class throws ClassCastException rather
      // than taking the missing-id path.
      LinearLayout boxConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (boxConnectionStatus == null) {
        break missingId;
      }

      id = R.id.btnAbrirMaps;
      ImageButton btnAbrirMaps = ViewBindings.findChildViewById(rootView, id);
      if (btnAbrirMaps == null) {
        break missingId;
      }

      id = R.id.btnCerrarSesion;
      AppCompatButton btnCerrarSesion = ViewBindings.findChildViewById(rootView, id);
      if (btnCerrarSesion == null) {
        break missingId;
      }

      id = R.id.btnCompleto;
      AppCompatButton btnCompleto = ViewBindings.findChildViewById(rootView, id);
      if (btnCompleto == null) {
        break missingId;
      }

      id = R.id.btnFinalizarRuta;
      AppCompatButton btnFinalizarRuta = ViewBindings.findChildViewById(rootView, id);
      if (btnFinalizarRuta == null) {
        break missingId;
      }

      id = R.id.btnIniciarRuta;
      AppCompatButton btnIniciarRuta = ViewBindings.findChildViewById(rootView, id);
      if (btnIniciarRuta == null) {
        break missingId;
      }

      id = R.id.btnNoEntregado;
      AppCompatButton btnNoEntregado = ViewBindings.findChildViewById(rootView, id);
      if (btnNoEntregado == null) {
        break missingId;
      }

      id = R.id.btnNovedadEntrega;
      AppCompatButton btnNovedadEntrega = ViewBindings.findChildViewById(rootView, id);
      if (btnNovedadEntrega == null) {
        break missingId;
      }

      id = R.id.btnParcial;
      AppCompatButton btnParcial = ViewBindings.findChildViewById(rootView, id);
      if (btnParcial == null) {
        break missingId;
      }

      id = R.id.btnPosponer;
      AppCompatButton btnPosponer = ViewBindings.findChildViewById(rootView, id);
      if (btnPosponer == null) {
        break missingId;
      }

      id = R.id.btnToggleAcciones;
      AppCompatButton btnToggleAcciones = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleAcciones == null) {
        break missingId;
      }

      id = R.id.btnVerPospuestos;
      AppCompatButton btnVerPospuestos = ViewBindings.findChildViewById(rootView, id);
      if (btnVerPospuestos == null) {
        break missingId;
      }

      id = R.id.btnVerProductos;
      AppCompatButton btnVerProductos = ViewBindings.findChildViewById(rootView, id);
      if (btnVerProductos == null) {
        break missingId;
      }

      // Card and container layouts are looked up the same way. A view is found at any depth below
      // rootView, not only as a direct child, but rootView itself is never matched.
      id = R.id.cardEntrega;
      LinearLayout cardEntrega = ViewBindings.findChildViewById(rootView, id);
      if (cardEntrega == null) {
        break missingId;
      }

      id = R.id.cardPospuestos;
      LinearLayout cardPospuestos = ViewBindings.findChildViewById(rootView, id);
      if (cardPospuestos == null) {
        break missingId;
      }

      id = R.id.cardRuta;
      LinearLayout cardRuta = ViewBindings.findChildViewById(rootView, id);
      if (cardRuta == null) {
        break missingId;
      }

      id = R.id.cardSinEntrega;
      LinearLayout cardSinEntrega = ViewBindings.findChildViewById(rootView, id);
      if (cardSinEntrega == null) {
        break missingId;
      }

      id = R.id.contenidoEntregas;
      LinearLayout contenidoEntregas = ViewBindings.findChildViewById(rootView, id);
      if (contenidoEntregas == null) {
        break missingId;
      }

      id = R.id.layoutAccionesEntrega;
      LinearLayout layoutAccionesEntrega = ViewBindings.findChildViewById(rootView, id);
      if (layoutAccionesEntrega == null) {
        break missingId;
      }

      id = R.id.overlayCarga;
      FrameLayout overlayCarga = ViewBindings.findChildViewById(rootView, id);
      if (overlayCarga == null) {
        break missingId;
      }

      // The ProgressBar lookups follow the same pattern. bind neither sets nor reads progress, so
      // the bars arrive in whatever state the layout inflates them with.
      id = R.id.progresoGeneral;
      ProgressBar progresoGeneral = ViewBindings.findChildViewById(rootView, id);
      if (progresoGeneral == null) {
        break missingId;
      }

      id = R.id.progressOfflineSync;
      ProgressBar progressOfflineSync = ViewBindings.findChildViewById(rootView, id);
      if (progressOfflineSync == null) {
        break missingId;
      }

      // bind sets no text on these TextViews. Anything they show before a caller writes to them
      // comes from the layout.
      id = R.id.txtClienteActual;
      TextView txtClienteActual = ViewBindings.findChildViewById(rootView, id);
      if (txtClienteActual == null) {
        break missingId;
      }

      id = R.id.txtClientes;
      TextView txtClientes = ViewBindings.findChildViewById(rootView, id);
      if (txtClientes == null) {
        break missingId;
      }

      id = R.id.txtConductor;
      TextView txtConductor = ViewBindings.findChildViewById(rootView, id);
      if (txtConductor == null) {
        break missingId;
      }

      id = R.id.txtConnectionStatus;
      TextView txtConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtConnectionStatus == null) {
        break missingId;
      }

      id = R.id.txtDireccionActual;
      TextView txtDireccionActual = ViewBindings.findChildViewById(rootView, id);
      if (txtDireccionActual == null) {
        break missingId;
      }

      id = R.id.txtEstadoRuta;
      TextView txtEstadoRuta = ViewBindings.findChildViewById(rootView, id);
      if (txtEstadoRuta == null) {
        break missingId;
      }

      id = R.id.txtFacturaActual;
      TextView txtFacturaActual = ViewBindings.findChildViewById(rootView, id);
      if (txtFacturaActual == null) {
        break missingId;
      }

      id = R.id.txtFacturas;
      TextView txtFacturas = ViewBindings.findChildViewById(rootView, id);
      if (txtFacturas == null) {
        break missingId;
      }

      id = R.id.txtFecha;
      TextView txtFecha = ViewBindings.findChildViewById(rootView, id);
      if (txtFecha == null) {
        break missingId;
      }

      id = R.id.txtObservacionActual;
      TextView txtObservacionActual = ViewBindings.findChildViewById(rootView, id);
      if (txtObservacionActual == null) {
        break missingId;
      }

      id = R.id.txtOrdenActualizado;
      TextView txtOrdenActualizado = ViewBindings.findChildViewById(rootView, id);
      if (txtOrdenActualizado == null) {
        break missingId;
      }

      id = R.id.txtOverlayMensaje;
      TextView txtOverlayMensaje = ViewBindings.findChildViewById(rootView, id);
      if (txtOverlayMensaje == null) {
        break missingId;
      }

      id = R.id.txtPendientes;
      TextView txtPendientes = ViewBindings.findChildViewById(rootView, id);
      if (txtPendientes == null) {
        break missingId;
      }

      id = R.id.txtPlaca;
      TextView txtPlaca = ViewBindings.findChildViewById(rootView, id);
      if (txtPlaca == null) {
        break missingId;
      }

      id = R.id.txtPospuestosCantidad;
      TextView txtPospuestosCantidad = ViewBindings.findChildViewById(rootView, id);
      if (txtPospuestosCantidad == null) {
        break missingId;
      }

      id = R.id.txtPospuestosResumen;
      TextView txtPospuestosResumen = ViewBindings.findChildViewById(rootView, id);
      if (txtPospuestosResumen == null) {
        break missingId;
      }

      id = R.id.txtResumenProductos;
      TextView txtResumenProductos = ViewBindings.findChildViewById(rootView, id);
      if (txtResumenProductos == null) {
        break missingId;
      }

      id = R.id.txtRuta;
      TextView txtRuta = ViewBindings.findChildViewById(rootView, id);
      if (txtRuta == null) {
        break missingId;
      }

      // This is the last lookup. Reaching the return below means every earlier lookup produced a
      // non-null view.
      id = R.id.txtSinEntrega;
      TextView txtSinEntrega = ViewBindings.findChildViewById(rootView, id);
      if (txtSinEntrega == null) {
        break missingId;
      }

      // The cast runs only after all lookups pass. Binding a view that contains every required id
      // but is not a FrameLayout therefore throws ClassCastException here instead of the
      // missing-view exception.
      return new ActivityEntregasBinding((FrameLayout) rootView, boxConnectionStatus, btnAbrirMaps,
          btnCerrarSesion, btnCompleto, btnFinalizarRuta, btnIniciarRuta, btnNoEntregado,
          btnNovedadEntrega, btnParcial, btnPosponer, btnToggleAcciones, btnVerPospuestos,
          btnVerProductos, cardEntrega, cardPospuestos, cardRuta, cardSinEntrega, contenidoEntregas,
          layoutAccionesEntrega, overlayCarga, progresoGeneral, progressOfflineSync,
          txtClienteActual, txtClientes, txtConductor, txtConnectionStatus, txtDireccionActual,
          txtEstadoRuta, txtFacturaActual, txtFacturas, txtFecha, txtObservacionActual,
          txtOrdenActualizado, txtOverlayMensaje, txtPendientes, txtPlaca, txtPospuestosCantidad,
          txtPospuestosResumen, txtResumenProductos, txtRuta, txtSinEntrega);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name, so a missing txtRuta is reported by a name ending in id/txtRuta.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull return promise. A caller that has to
    // cope with an incomplete layout must catch this NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
