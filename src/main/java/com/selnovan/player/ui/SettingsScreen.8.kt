package com.selnovan.player.ui
