/*
 * Bundles a page number, user and place item totals, a latitude/longitude pair and filters; as a
 * data class it compares by value.
 */
package com.bellerex.fragments

import com.bellerex.dialogs.FiltersDialogFragment

data class HomeRequestObject(val page: Int,
                             val totalUsersItems: Int,
                             val totalPlacesItems: Int,
                             val latitude: Double,
                             val longitude: Double,
                             val filters: FiltersDialogFragment.Filters)
