/*
 * Callback that FavoritesAdapter calls with a row's non-null route when that row is tapped.
 */
package com.galnodor.adapter

interface ItemClickListener<T> {
    fun onItemClick(item: T)
}
