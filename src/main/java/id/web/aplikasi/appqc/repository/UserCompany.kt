/*
 * Holds a user and a company, both nullable and null by default.
 */
package id.web.aplikasi.appqc.repository

import id.web.aplikasi.appqc.model.Company
import id.web.aplikasi.appqc.model.User

data class UserCompany(

        var user: User? = null,
        var company: Company? = null

)
