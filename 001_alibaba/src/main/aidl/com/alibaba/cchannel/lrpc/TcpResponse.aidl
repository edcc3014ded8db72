package com.alibaba.cchannel.lrpc;

parcelable TcpResponse;
