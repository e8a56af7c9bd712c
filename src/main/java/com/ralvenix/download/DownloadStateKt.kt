package com.ralvenix.download
