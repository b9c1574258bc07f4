package com.prirebex.android.vpn
