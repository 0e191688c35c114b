/*
 * Holds a single category name and nothing else.
 */
package com.evrovia.evrovia

data class Category(
        val name: String
)
