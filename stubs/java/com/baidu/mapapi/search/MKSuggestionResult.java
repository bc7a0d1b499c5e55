// Stands in for the Baidu search SDK's suggestion result; the app names the type only in listener signatures.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
