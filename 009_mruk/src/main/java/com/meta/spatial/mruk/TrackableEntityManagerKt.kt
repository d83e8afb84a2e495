package com.meta.spatial.mruk
