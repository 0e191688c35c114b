/*
 * Package-wide FirebaseAuth reference; since it is lateinit, reading it before assignment throws.
 */
@file:JvmName("LoginActivityKt")

package com.evrovia.evrovia

import com.google.firebase.auth.FirebaseAuth

internal lateinit var auth: FirebaseAuth
