// Stands in for the Baidu search SDK's transit route result; the app names the type only in listener signatures.
package com.baidu.mapapi.search;

public class MKTransitRouteResult {
}
