// Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request (no members are
// read; a failed request gives its callback null data).
package com.facebook;

public class GraphResponse {
}
