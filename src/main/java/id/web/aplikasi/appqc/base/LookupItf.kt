/*
 * Items implementing this supply the text shown once selected.
 */
package id.web.aplikasi.appqc.base

interface LookupItf {

    fun myString(): String
}
