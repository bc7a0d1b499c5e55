// Stands in for the Baidu search SDK's bus line result; the app names the type only in listener signatures.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
