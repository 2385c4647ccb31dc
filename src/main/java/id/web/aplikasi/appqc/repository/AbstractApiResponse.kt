/*
 * Abstract base with mutable status and message strings, both defaulted.
 */
package id.web.aplikasi.appqc.repository

abstract class AbstractApiResponse (
        var status : String ="",
        var message :String = "")
{

}
