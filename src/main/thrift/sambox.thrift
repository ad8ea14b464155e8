// sambox 认证服务器接口：状态机 create/echo/encrypt/decrypt (Authentication 所用的字段)
namespace java com.bit.sambox

struct create_req {
    1: i32 stage,
    2: string serial,
    3: string random,
}

struct create_rsp {
    1: i32 state,
    2: i32 statMachId,
    3: string random,
}

struct echo_req {
    1: i32 statMachId,
    2: string content,
}

struct echo_rsp {
    1: i32 state,
    2: string content,
}

struct encrypt_req {
    1: i32 statMachId,
    2: i32 stage,
    3: string certificate,
    4: string internRandom,
    5: string externRandom,
}

struct encrypt_rsp {
    1: i32 state,
    2: string internRandom,
    3: string result,
}

struct decrypt_req {
    1: i32 statMachId,
    2: i32 stage,
    3: string certificate,
    4: string data,
    5: string internRandom,
}

struct decrypt_rsp {
    1: i32 state,
    2: string internRandom,
    3: string result,
}

service samboxsvr {
    create_rsp create(1: create_req req),
    echo_rsp echo(1: echo_req req),
    encrypt_rsp encrypt(1: encrypt_req req),
    decrypt_rsp decrypt(1: decrypt_req req),
}
