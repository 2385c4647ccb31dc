/*
 * Registers the app's Glide module; it adds no custom configuration.
 */
package id.web.aplikasi.appqc.base

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
