package com.elvaro.photobackup.server.model
