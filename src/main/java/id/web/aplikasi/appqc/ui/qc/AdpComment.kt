/*
 * Recycler adapter for Comment rows using qc_comment_row, handing each new VhComment the owning
 * FrQcComment.
 */
package id.web.aplikasi.appqc.ui.qc

import android.view.View

import id.web.aplikasi.appqc.R
import id.web.aplikasi.appqc.base.BaseRvAdapter
import id.web.aplikasi.appqc.model.Comment

class AdpComment(var fr: FrQcComment) : BaseRvAdapter<Comment, VhComment>() {

    override fun instantiateViewHolder(view: View): VhComment {
        val vh = VhComment(view)
        // Holders keep whichever fragment fr held when they were created, even if fr is reassigned
        // later.
        vh.fragment = fr
        return vh
    }

    override fun getItemViewId(): Int {
        return R.layout.qc_comment_row
    }
}
