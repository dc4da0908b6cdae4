package kd.bos.olap.server.tcp
