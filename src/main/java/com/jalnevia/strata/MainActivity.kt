package com.jalnevia.strata
