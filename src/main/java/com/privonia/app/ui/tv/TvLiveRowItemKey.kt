package com.privonia.app.ui.tv
