package com.bellerex.activities
class ProfileActivity : android.app.Activity()
