package com.pelraria.hybriddash.core.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.pelraria.hybriddash.core.VehicleModel

import java.util.concurrent.ConcurrentHashMap

/**
 * Carica le immagini della vettura dagli asset, in due varianti di uso:
 *  - il logo della pagina principale, un asset unico per tutti i modelli.
 *  - l'impronta della vettura come decorazione di fondo, un asset per modello.
 *
 * Ogni immagine si carica una volta e resta in una cache di sola lettura.
 */
object CarImageProvider {

	/**
	 * Keys are asset names, so the logo and every mark are kept for the whole process and never
	 * released.
	 */
	private val cache = ConcurrentHashMap<String, Bitmap>()

	fun logo(context: Context): Bitmap = load(context, LOGO_ASSET)

	fun mark(context: Context, model: VehicleModel = VehicleModel.CHR): Bitmap =
		load(context, model.markAsset)

	/** Carica un asset una sola volta e lo riusa. */
	fun load(context: Context, assetName: String): Bitmap =
		cache.getOrPut(assetName) {
			context.assets.open(assetName).use { BitmapFactory.decodeStream(it) }
				?: error("immagine della vettura non decodificabile: $assetName")
		}

	const val LOGO_ASSET = "chr_logo.png"

	/**
	 * The when has no else, so a new VehicleModel will not compile until it gets an asset.
	 */
	private val VehicleModel.markAsset: String
		get() = when (this) {
			VehicleModel.CHR -> "chr_mark.png"
			VehicleModel.YARIS -> "yaris_mark.png"
			VehicleModel.YARIS_CROSS -> "yaris_cross_mark.png"
			VehicleModel.COROLLA -> "corolla_mark.png"
			VehicleModel.COROLLA_CROSS -> "corolla_cross_mark.png"
			VehicleModel.RAV4 -> "rav4_mark.png"
		}
}
