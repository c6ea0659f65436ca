package com.elvaro.photobackup.communication.model
