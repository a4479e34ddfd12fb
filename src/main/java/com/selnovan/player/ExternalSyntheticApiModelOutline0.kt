package com.selnovan.player
